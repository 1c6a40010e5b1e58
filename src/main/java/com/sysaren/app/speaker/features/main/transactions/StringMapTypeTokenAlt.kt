/*
 * Gson type token capturing HashMap<String, String> so parsed maps keep their types.
 */
package com.sysaren.app.speaker.features.main.transactions

import com.google.gson.reflect.TypeToken

class StringMapTypeTokenAlt internal constructor() :
    TypeToken<HashMap<String, String>>()
