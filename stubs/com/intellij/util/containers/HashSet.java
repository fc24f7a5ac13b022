// Stand-in for the IDE platform's HashSet: only what this project calls.
package com.intellij.util.containers;

public class HashSet<E> extends java.util.HashSet<E> {
}
