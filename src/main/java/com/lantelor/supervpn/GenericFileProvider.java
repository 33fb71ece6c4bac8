/*
 * Subclasses the support-library FileProvider without changes, which gives the app a distinct
 * provider class.
 */
package com.lantelor.supervpn;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
