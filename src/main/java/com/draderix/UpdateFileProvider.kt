/*
 * Empty FileProvider subclass whose behaviour all comes from androidx FileProvider.
 */
package com.draderix

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
