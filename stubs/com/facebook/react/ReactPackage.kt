// Stand-in for React Native's ReactPackage.
package com.facebook.react

/**
 * Has no members here, unlike React Native's ReactPackage, which declares createViewManagers.
 */
interface ReactPackage
