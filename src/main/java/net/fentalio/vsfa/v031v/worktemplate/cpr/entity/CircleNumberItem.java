/*
 * Parses one choice string of the form "score,name" into a name, a sign symbol and a score text,
 * as in the sample lines inside the method.
 */
package net.fentalio.vsfa.v031v.worktemplate.cpr.entity;

public class CircleNumberItem {
    public String Name;
    public String Symbol;//+ - =
    public String Score;
    public static CircleNumberItem newInstance(String originalStr){
        CircleNumberItem circleNumberItem = new CircleNumberItem();
        //+2分,2285;
        //-1分,2281;
        //+3分,2287;
        //+4分,2286;
        //3分,2308;
        //2分,2307;
        //1分,2285;
        //-3分,2289;
        //=4分,2286;
        //=-2分,独居或无证明
        String[] circleNumberStrArr = originalStr.split(",");
        // Without a comma, the whole string serves as the name and also as the score source, so
        // "5" gives Name "5" and Score "5".
        if(circleNumberStrArr.length == 1){
            circleNumberItem.Name = originalStr;
        }else {
            circleNumberItem.Name = circleNumberStrArr[1];
        }
        String tempScore = circleNumberStrArr[0];
        // A score of one character or less cannot carry a sign, so it is kept whole and marked
        // "+"; an empty string gives Score "".
        if(tempScore.length() > 1) {
            String symbol = tempScore.substring(0, 1);
            switch (symbol){
                case "-":
                    // A minus sign stays in the score ("-1分" gives Score "-1分"), while "+" and "="
                    // are stripped ("+2分" gives "2分", "=-2分" gives "-2分"). Unsigned text such as
                    // "3分" is kept whole and marked "+".
                    circleNumberItem.Score = tempScore;
                    circleNumberItem.Symbol = "-";
                    break;
                case "=":
                    circleNumberItem.Score = tempScore.substring(1);
                    circleNumberItem.Symbol = "=";
                    break;
                case "+":
                    circleNumberItem.Score = tempScore.substring(1);
                    circleNumberItem.Symbol = "+";
                    break;
                default:
                    circleNumberItem.Score = tempScore;
                    circleNumberItem.Symbol = "+";
                    break;
            }
        }else{
            circleNumberItem.Score = tempScore;
            circleNumberItem.Symbol = "+";
        }
        return circleNumberItem;
    }
}
