/*
 * Declares an empty package-private class with no members.
 */
package com.tm.monitoring;

class N2Closure {}
