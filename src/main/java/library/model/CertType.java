/*
 * Keys for each certification type; XueXinActivity saves XUEXIN.
 */
package library.model;

/**
 * 认证类型
 */
public class CertType {
    public static String JD = "cert_jd";
    public static String XUEXIN = "cert_xuexin";
}
