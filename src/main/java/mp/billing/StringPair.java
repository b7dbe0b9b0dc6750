/*
 * Holds two public, mutable strings, each starting as "0".
 */
package mp.billing;

/**
 * 存储两个字符串
 */
public final class StringPair {
    public String first = "0", second = "0";
}
