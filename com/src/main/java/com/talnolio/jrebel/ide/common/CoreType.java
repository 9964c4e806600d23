package com.talnolio.jrebel.ide.common;

/**
 * The kind of core that the client settings describe.
 */
public enum CoreType {
  LEGACY
}
