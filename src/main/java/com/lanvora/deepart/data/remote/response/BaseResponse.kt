/*
 * Empty open base class that the response types here extend.
 */
package com.lanvora.deepart.data.remote.response

open class BaseResponse
