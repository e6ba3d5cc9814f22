package online.galvivio.runner.ui.screens
