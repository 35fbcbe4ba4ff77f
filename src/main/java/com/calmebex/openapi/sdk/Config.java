/*
 * Holds the header and body key names used when signing requests. Once, at class initialization,
 * it loads the app key, secret, version and common extra params from sign.properties on the class
 * path. A missing file or any other failure in that load is printed and leaves the fields not yet
 * set as null.
 */
package com.calmebex.openapi.sdk;

import com.calmebex.openapi.sign.StringUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 配置信息定义
 *
 */
public final class Config {

    /**
     * AppKey参数名称
     */
    public static final String HEADER_APP_KEY = "X-APP-KEY";

    /**
     * 请求流水号参数名称
     */
    public static final String HEADER_REQUEST_SEQ = "X-REQUEST-SEQ";

    /**
     * 版本号参数名称
     */
    public static final String HEADER_VERSION = "version";
   
    /**
     * 签名参数名称
     */
    public static final String HEADER_SIGN = "sign";

    /**
     * body参数key名称
     */
    public static final String DATA_KEY = "data";

    /**
     * 平台分配的授权码
     */
    public static String APP_KEY;

    /**
     * 平台分配的授权安全码
     */
    public static String APP_SECURT;

    /**
     * 版本号
     */
    public static String VERSION;
    
    /**
     * 公共参数
     */
    public static Map<String, String> EXTEND_PARAMS;
    
    static {
        InputStream in = Config.class.getClassLoader().getResourceAsStream("sign.properties");

        Properties config = new Properties();
        try (in) {
            config.load(in);
            VERSION = config.getProperty("version");
            APP_KEY = config.getProperty("appKey");
            APP_SECURT = config.getProperty("appSecurt");
            
            String extendParams = config.getProperty("extendParams");
            if (StringUtils.isNotEmpty(extendParams)) {
            	EXTEND_PARAMS = new HashMap<String, String>();
            	// extendParams is a comma-separated list of key:value pairs, so "a:1,b:2" gives
            	// {a=1, b=2}; a value that holds its own colon keeps only the text before that
            	// colon.
            	String[] extendParamArr = extendParams.split(",");
            	for (String extendParam : extendParamArr) {
            		String[] paramArr = extendParam.split(":");
            		EXTEND_PARAMS.put(paramArr[0], paramArr[1]);
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
