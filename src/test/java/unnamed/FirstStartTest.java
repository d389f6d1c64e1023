package unnamed;

import org.junit.Test;

public class FirstStartTest {

    @Test
    public void firstStartAsksToDownloadTheImagePack() throws Exception {
        Phone.start();
        Phone.waitFor("立即下载");
        Phone.waitFor("稍候再试");
        Phone.waitFor("第一次使用");
    }
}
