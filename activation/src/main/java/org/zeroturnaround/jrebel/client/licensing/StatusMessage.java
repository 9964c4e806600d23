package org.zeroturnaround.jrebel.client.licensing;

/**
 * A licensing text as the IDE shows it.
 */
public class StatusMessage {
  private final String html;

  public StatusMessage(String html) {
    this.html = html;
  }

  public String getHtml() {
    return html;
  }
}
