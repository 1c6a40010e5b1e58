/*
 * Pairs a numeric id with result data of any type.
 */
package com.sysaren.app.speaker.features.shared.webview.model

data class Response(val id: Int, val data: Any)
