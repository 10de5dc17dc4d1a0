package com.ixsator.supai.call

/** 服务器的非 2xx 应答：status 为 HTTP 状态码，message 为服务器给出的错误文案。 */
class ApiException(val status: Int, message: String) : Exception(message)
