/*
 * Maps algorithm names to signer instances. The two HMAC signers are registered once, when the
 * class is initialised, under their METHOD strings. After that the map is only read.
 */
package com.jallaza.gbop.api.sign;

import java.util.HashMap;
import java.util.Map;

public class SignerManager {

    private static Map<String, ISigner> factoryMap = new HashMap<String, ISigner>(2);

    static {
        registerSigner(HmacAuthSha256Sign.METHOD, new HmacAuthSha256Sign());
        registerSigner(HmacAuthSha512Sign.METHOD, new HmacAuthSha512Sign());
    }

    /**
     * 注册签名器
     * @param method 类型名称
     * @param factory 签名器
     * @return 上一个签名器
     */
    private static ISigner registerSigner(String method, ISigner factory) {
        // Returns whatever signer was previously stored under the same name, or null if there was
        // none.
        return factoryMap.put(method, factory);
    }

    /**
     * 查询签名器
     * @param method 类型名称
     * @return 签名器
     */
    public static ISigner lookup(SignMehod method) {
        // A null method falls back to the HmacSha256 signer. A non-null method with no registered
        // signer throws IllegalArgumentException instead of returning null.
        if(method == null){
            return factoryMap.get(HmacAuthSha256Sign.METHOD);
        }
        ISigner signer =  factoryMap.get(method.getMethod());
        if(signer == null){
            throw new IllegalArgumentException("不支持的签名算法：" + method.getMethod());
        }
        return signer;
    }
}
