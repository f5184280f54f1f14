/*
 * Stand-in for the online spreadsheet service's worksheet entry, the type GroupListAdapter imports:
 * only what the app calls on it, the entry's title (c0()) and the title's plain text (b()).
 * host.SpreadsheetService makes these entries.
 */
package c.b.e.b;

public class c_2 {

    private final Title title;

    public c_2(String title) {
        this.title = new Title(title);
    }

    public Title c0() {
        return title;
    }

    public static class Title {

        private final String text;

        Title(String text) {
            this.text = text;
        }

        public String b() {
            return text;
        }
    }
}
