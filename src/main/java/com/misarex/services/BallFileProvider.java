/*
 * Declares a FileProvider subclass that adds no behaviour of its own.
 */
package com.misarex.services;

import androidx.core.content.FileProvider;

public final class BallFileProvider extends FileProvider {}
