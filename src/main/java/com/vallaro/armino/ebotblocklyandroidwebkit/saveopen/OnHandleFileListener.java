package com.vallaro.armino.ebotblocklyandroidwebkit.saveopen;

/**
 * Receives the path the FileSelector settled on: the tapped file when loading, the chosen folder
 * and typed name (with the extension) when saving.
 */
public interface OnHandleFileListener {
    void handleFile(String filePath);
}
