/*
 * Declares three register calls that all answer with MtopRegisterValidateEmailResponseData;
 * UserRegisterServiceImpl implements them over RpcClient.
 */
package com.ali.user.mobile.register.service;

import com.ali.user.mobile.rpc.register.model.MtopRegisterValidateEmailResponseData;

/**
 * The gateway's register APIs.
 */
public interface UserRegisterService {
    MtopRegisterValidateEmailResponseData register(String account);

    MtopRegisterValidateEmailResponseData verifyEmailAndVerification(String url);

    MtopRegisterValidateEmailResponseData setLoginPassword(String token, String password);
}
