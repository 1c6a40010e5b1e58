/*
 * Gson type token holding HashMap<String, String> generics for Gson parsing calls.
 */
package com.sysaren.app.speaker.features.main.transactions

import com.google.gson.reflect.TypeToken

class StringMapTypeTokenSecond internal constructor() :
    TypeToken<HashMap<String, String>>()
