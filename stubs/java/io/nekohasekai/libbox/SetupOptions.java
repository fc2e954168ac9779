/* Stand-in for sing-box's libbox (io.nekohasekai.libbox), which no registry here serves: see README. */
package io.nekohasekai.libbox;

public final class SetupOptions {
  String basePath;
  String workingPath;
  String tempPath;
  boolean fixAndroidStack;
  public void setBasePath(String basePath) {
    this.basePath = basePath;
  }
  public void setWorkingPath(String workingPath) {
    this.workingPath = workingPath;
  }
  public void setTempPath(String tempPath) {
    this.tempPath = tempPath;
  }
  public void setFixAndroidStack(boolean fixAndroidStack) {
    this.fixAndroidStack = fixAndroidStack;
  }
}
