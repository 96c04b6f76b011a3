/*
 * An empty class with no members.
 */
package com.miriria.m.ui;

public class NothingToDoActivity {
}
