package com.calbevex.doubletap.shake.volume.sidenav

/***
 * Independent self explanatory data class treated as model
 */
data class SideNavItem(var id: Int, var itemName: String, var resourceId: Int) {
}
