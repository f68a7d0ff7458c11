/*
 * Parses one circle source string of the form "number,name" into a name, a score and a sign.
 * newInstance is the only code that fills the three fields, and all of them stay strings.
 */
package net.fentalio.vsfa.v031v.worktemplate.step.cpr.entity;

/**
 * 圆圈的Item
 * <br/>
 * 源串格式: 符号数字,名称 ；符号可为 + - = ，无符号时默认按加法处理
 */
public class CircleNumberItem
{
    public String Name;
    public String Score;
    public String Symbol;

    public static CircleNumberItem newInstance(String source)
    {
        CircleNumberItem res = new CircleNumberItem();
        // split drops trailing empty parts, so "3," gives one part and Name becomes the whole
        // "3,". Any parts after the second are ignored.
        String[] sp = source.split(",");
        if (sp.length == 1)
        {
            res.Name = source;
        }
        else
        {
            res.Name = sp[1];
        }
        // With no comma the number part is the whole source, so "5" gives Name "5" and Score "5".
        final String NumberAll = sp[0];
        // A number part of one character or none skips sign parsing and counts as addition.
        if (NumberAll.length() > 1)
        {
            String Symbol = NumberAll.substring(0, 1);
            int SymIndex = 0;
            switch (Symbol)
            {
                case "+":
                    SymIndex = 0;
                    break;
                case "-":
                    SymIndex = 1;
                    break;
                case "=":
                    SymIndex = 2;
                    break;
                default:
                    SymIndex = -1;
                    break;
            }
            switch (SymIndex)
            {
                // Example: "+3,Apple" gives Name "Apple", Score "3" and Symbol "+".
                case 0:
                    res.Score = NumberAll.substring(1);
                    res.Symbol = "+";
                    break;
                // Unlike + and =, the minus sign stays in Score, so "-2,A" gives Score "-2" and
                // Symbol "-".
                case 1:
                    res.Score = NumberAll;
                    res.Symbol = "-";
                    break;
                case 2:
                    res.Score = NumberAll.substring(1);
                    res.Symbol = "=";
                    break;
                default:
                    //默认加法
                    res.Score = NumberAll;
                    res.Symbol = "+";
                    break;
            }
        }
        else
        {
            //默认加法
            res.Score = NumberAll;
            res.Symbol = "+";
        }
        return res;
    }
}
