/*
 * Sits in Retrofit's converter chain so that a body whose content length is exactly zero converts
 * to an empty string. Any other body, including one of unknown length (-1), goes to the next
 * converter registered after this factory.
 */
package com.lanvora.deepart.data.remote

import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

// Returns an empty string for empty bodies instead of passing them to the next converter
private val nullOnEmptyConverterFactory = object : Converter.Factory() {
    // Inside the nested converter object, this refers to the converter, so this helper supplies
    // the factory for skipping past itself.
    fun converterFactory() = this

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ) = object : Converter<ResponseBody, Any?> {
        // Looked up once for each converter created, so the delegate is resolved per response type
        // rather than per response.
        val nextResponseBodyConverter =
            retrofit.nextResponseBodyConverter<Any?>(converterFactory(), type, annotations)

        override fun convert(value: ResponseBody) =
            if (value.contentLength() != 0L) nextResponseBodyConverter.convert(value) else ""
    }
}

fun getNullOnEmptyConverterFactory(): Converter.Factory = nullOnEmptyConverterFactory
