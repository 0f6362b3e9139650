/*
 * Finds a plate number in OCR text by first removing every character outside the plate alphabet
 * and then matching what remains against one regular expression. Strings of length 7 or 8 must
 * match as a whole, longer strings yield their last match, and anything else gives null.
 */
package app.ocr.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlateMatcher {

    /**
     * 从识别文本中提取车牌号
     * <pre>
     * 车牌格式：省简称+[0A-Z]+4~5位[0-9A-Z]+末位[0-9A-Z]或[学挂警港领]
     * </pre>
     * 去除车牌字符集以外的字符后：长度为7或8时整体匹配，长度大于8时取最后一个匹配项，否则返回null
     */
    public static String extractPlate(String text) {
        String plateRegExp = "["
                + "\u4EAC" //京
                + "\u6D25" //津
                + "\u5180" //冀
                + "\u664B" //晋
                + "\u8499" //蒙
                + "\u8FBD" //辽
                + "\u5409" //吉
                + "\u9ED1" //黑
                + "\u6CAA" //沪
                + "\u82CF" //苏
                + "\u6D59" //浙
                + "\u7696" //皖
                + "\u95FD" //闽
                + "\u8D63" //赣
                + "\u9C81" //鲁
                + "\u8C6B" //豫
                + "\u9102" //鄂
                + "\u6E58" //湘
                + "\u7CA4" //粤
                + "\u6842" //桂
                + "\u743C" //琼
                + "\u6E1D" //渝
                + "\u5DDD" //川
                + "\u8D35" //贵
                + "\u4E91" //云
                + "\u85CF" //藏
                + "\u9655" //陕
                + "\u7518" //甘
                + "\u9752" //青
                + "\u5B81" //宁
                + "\u65B0" //新
                + "][0A-Z]";

        //编号
        String plateRegExp2 = "[0-9A-Z]{4,5}";

        //末位，可为特殊字符
        String plateRegExpS = "[0-9A-Z"
                + "\u5B66" //学
                + "\u6302" //挂
                + "\u8B66" //警
                + "\u6E2F" //港
                + "\u9886" //领
                + "]";

        // The full pattern spans 7 or 8 characters: 2 for the prefix, 4 or 5 for the number and 1
        // for the last character.
        String plateRegExpN = plateRegExp + plateRegExp2 + plateRegExpS;

        //去除车牌字符集以外的字符
        Pattern EXIST_P = Pattern.compile("[^0-9A-Z\\u4EAC\\u6D25\\u5180\\u664B\\u8499\\u8FBD\\u5409\\u9ED1\\u6CAA\\u82CF\\u6D59\\u7696\\u95FD\\u8D63\\u9C81\\u8C6B\\u9102\\u6E58\\u7CA4\\u6842\\u743C\\u6E1D\\u5DDD\\u8D35\\u4E91\\u85CF\\u9655\\u7518\\u9752\\u5B81\\u65B0" + "\u5B66\u6302\u8B66\u6E2F\u9886" + "]");
        // Lowercase letters are removed here as well, so a plate read in lowercase never matches.
        String str = text.replaceAll(EXIST_P.pattern(),"");

        int len=str.length();

        String plateNo=null;
        if(len==7 || len==8)
        {
            // matches requires the whole string to fit, so an 8-character input must use a
            // 5-character middle: province character, "A", "12345", "6".
            if(str.matches(plateRegExpN))
                plateNo=str;
        }
        else if(len>8)
        {
            Pattern r = Pattern.compile(plateRegExpN);
            Matcher m = r.matcher(str);
            // find resumes after each match, so matches never overlap. The loop keeps the last one
            // and leaves null if none is found.
            while (m.find()) {//匹配所有不重叠字串
                plateNo=m.group();
            }
        }
        return plateNo;
    }
}
