/*
 * Subclass of c_2 adding no members; all behaviour is inherited.
 */
package com.dalmetia.app;

import z.c_2;

public final class AndroidUpdateFileProvider extends c_2 {}
