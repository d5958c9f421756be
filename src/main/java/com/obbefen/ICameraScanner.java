/*
 * Adds no members to IScanner; it only gives these scanners their own type.
 */
package com.obbefen;

import com.veltavo.IScanner;

public interface ICameraScanner extends IScanner {
}
