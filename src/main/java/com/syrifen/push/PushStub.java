/*
 * Declares an empty class with no fields or methods.
 */
package com.syrifen.push;

public class PushStub
{
}
