/*
 * Concatenates two or three strings. Because any null argument gives null, "a" and null give null
 * rather than "anull".
 */
package text;

/**
 * 字符串拼接工具，任一参数为 null 时返回 null。
 */
public class StringHelper {

    public static String concatTwo(String first, String second) {
        if (first == null || second == null) {
            return null;
        }
        return first + second;
    }

    public static String concatThree(String first, String second, String third) {
        if (first == null || second == null || third == null) {
            return null;
        }
        return first + second + third;
    }
}
