/*
 * Subclass of FileProvider adding no members; all behaviour is inherited.
 */
package com.dalmetia.app;

import androidx.core.content.FileProvider;

public final class AndroidUpdateFileProvider extends FileProvider {}
