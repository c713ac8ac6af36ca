// Stand-in for React Native's ViewManager: named by ReactPackage; this project makes none.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
