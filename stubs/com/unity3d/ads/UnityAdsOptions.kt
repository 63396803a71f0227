// Stand-in for the Unity Ads SDK: load and show options carrying an object id.
package com.unity3d.ads

class UnityAdsLoadOptions {
    private var id: String? = null

    fun setObjectId(id: String?) {
        this.id = id
    }

    fun getObjectId(): String? = id
}

class UnityAdsShowOptions {
    private var id: String? = null

    fun setObjectId(id: String?) {
        this.id = id
    }

    fun getObjectId(): String? = id
}
