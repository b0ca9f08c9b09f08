/*
 * Lists the app's translations together with the translator credited for each, as pairs of string
 * resource ids resolved against a Context on demand.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;

public class Languages {

    public static class Language {

        private int nameRes;
        private int translatorRes;

        public Language(int nameRes, int translatorRes) {
            this.nameRes = nameRes;
            this.translatorRes = translatorRes;
        }

        public String getName(Context context) {
            return context.getString(this.nameRes);
        }

        public String getTranslator(Context context) {
            return context.getString(this.translatorRes);
        }
    }

    /**
     * Entries with no named translator point at the shared anonymous string; array order is the
     * order callers see.
     */
    public static Language[] languages = new Language[] {
            new Language(R.string.trad_chinese_language, R.string.translation_anonymous ),
            new Language(R.string.russian_language, R.string.russian_name),
            new Language(R.string.portuguese_brazil_language, R.string.portuguese_brazil_name),
            new Language(R.string.french_language, R.string.translation_anonymous),
            new Language(R.string.polish_language, R.string.polish_name),
    };
}
