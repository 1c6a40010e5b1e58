/*
 * Gson type token that keeps the HashMap<String, String> generic type for deserialization.
 */
package com.sysaren.app.speaker.features.main.transactions

import com.google.gson.reflect.TypeToken

class StringMapTypeToken internal constructor() :
    TypeToken<HashMap<String, String>>()
