package com.talnolio.jrebel.remoting.net;

import java.util.Map;

/**
 * One change to send: a file and what happened to it.
 */
public class RebelAction {
  public final OpType opType;
  public final RebelFile rebelFile;

  public RebelAction(OpType opType, RebelFile rebelFile) {
    this.opType = opType;
    this.rebelFile = rebelFile;
  }

  public void addMetadataHeaders(Map<String, String> headers) {
    headers.put("x-rebel-op", opType.name());
    headers.put("x-rebel-path", rebelFile.getPath());
  }
}
