/*
 * Holds the fixed list of third-party library credits. Each entry keeps only string resource ids,
 * and the getters resolve them against the Context passed in, so the text comes from that
 * context's resources when it is read.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;

public class Credits {
    public static class LibraryCredit {

        private int nameRes;
        private int licenseRes;
        private int copyrightRes;

        public LibraryCredit(int nameRes, int copyrightRes, int licenseRes) {
            this.nameRes = nameRes;
            this.licenseRes = licenseRes;
            this.copyrightRes = copyrightRes;
        }

        public String getName(Context context) {
            return context.getString(this.nameRes);
        }

        public String getLicense(Context context) {
            return context.getString(this.licenseRes);
        }

        public String getCopyright(Context context) {
            return context.getString(this.copyrightRes);
        }
    }

    /**
     * Array order is the order in which callers that iterate it get the entries.
     */
    public static LibraryCredit[] libraries = new LibraryCredit[] {
            new LibraryCredit(R.string.circular_reveal_name,
                    R.string.circular_reveal_copyright, R.string.MIT_license),
            new LibraryCredit(R.string.leak_canary_name,
                    R.string.leak_canary_copyright, R.string.apache_license),
            new LibraryCredit(R.string.fab_menu_name,
                    R.string.fab_menu_copyright, R.string.apache_license),
            new LibraryCredit(R.string.apache_IO_name,
                    R.string.apache_IO_copyright, R.string.apache_license),
            new LibraryCredit(R.string.zoomage_name,
                    R.string.zoomage_copyright, R.string.apache_license),
            new LibraryCredit(R.string.material_menu_drawable_name,
                    R.string.material_menu_drawable_copyright, R.string.apache_license),
    };


}
