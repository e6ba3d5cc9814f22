package online.galvivio.runner.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import online.galvivio.runner.ui.screens.HaulHubScreen
import online.galvivio.runner.ui.screens.TopRatsScreen

/**
 * Composable lambdas used by the nav graph, held once so they are not
 * recreated on every recomposition.
 */
object ComposableSingletons {
    /**
     * Handed to HaulHubScreen by lambda_2, so every call reuses this one instance.
     */
    internal val lambda_1: @Composable (() -> Unit) = 
        { TopRatsScreen() }
        
    /**
     * The back stack entry is ignored because no route argument is read here.
     */
    internal val lambda_2: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = 
        { 
            _ ->
            HaulHubScreen(lambda_1)
        }

}
