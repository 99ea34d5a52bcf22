/*
 * Concrete Appboy wrapper; all of its behavior comes from NuoAppboyBase's static methods.
 */
package com.ralrovan.game;

public class NuoAppboy extends NuoAppboyBase
{
}
