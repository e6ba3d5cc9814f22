package io.lanvira.encryption

import me.tatarka.inject.annotations.Provides

interface EncryptionBindings {
    @Provides
    fun TinkDataEncryptor.bind(): DataEncryptor = this
}
