// Stand-in for the expansion-file list of the Play expansion-file downloader; in-process, holds no files.
package com.fendedex.model;

import android.content.Context;

/**
 * Holds no files, so every index is out of range.
 */
class ExpansionFiles {

    ExpansionFiles(Context context, SaltedKey key) {
    }

    void prepare() {
    }

    int getCount() {
        return 0;
    }

    String getUrl(int index) {
        throw new IndexOutOfBoundsException(String.valueOf(index));
    }

    long getSize(int index) {
        throw new IndexOutOfBoundsException(String.valueOf(index));
    }

    String getFileName(int index) {
        throw new IndexOutOfBoundsException(String.valueOf(index));
    }
}
