/*
 * Turns one comma-separated entry into a name, a score and a sign symbol, reading only its first
 * two fields.
 */
package net.fentalio.vsfa.v104v.work.cpr.entity;

public class CircleNumberItem {
    public String Name;
    public String Score;
    public String Symbol;

    public static CircleNumberItem newInstance(String value) {
        CircleNumberItem circleNumberItem = new CircleNumberItem();
        String[] items = value.split(",");
        // With no comma the whole text is also the name; String.split drops trailing empty fields,
        // so "5," also lands here and gets the name "5,".
        if (items.length == 1) {
            circleNumberItem.Name = value;
        } else {
            circleNumberItem.Name = items[1];
        }
        String firstItem = items[0];
        // A one-character first field, such as a lone "-", is kept whole as the score with symbol
        // "+".
        if (firstItem.length() > 1) {
            String firstChar = firstItem.substring(0, 1);
            switch (firstChar) {
                case "+":
                    circleNumberItem.Score = firstItem.substring(1);
                    circleNumberItem.Symbol = "+";
                    break;
                // The minus sign stays inside the score: "-5,Tea" gives score "-5" and symbol "-",
                // while "+5" and "=5" lose their sign and keep only "5".
                case "-":
                    circleNumberItem.Score = firstItem;
                    circleNumberItem.Symbol = "-";
                    break;
                case "=":
                    circleNumberItem.Score = firstItem.substring(1);
                    circleNumberItem.Symbol = "=";
                    break;
                default:
                    circleNumberItem.Score = firstItem;
                    circleNumberItem.Symbol = "+";
                    break;
            }
        } else {
            circleNumberItem.Score = firstItem;
            circleNumberItem.Symbol = "+";
        }
        return circleNumberItem;
    }
}
