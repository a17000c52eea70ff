/*
 * Tells FileSelector whether it picks an existing file or a save target.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit.saveopen;

public enum FileOperation {
    SAVE, LOAD
}
