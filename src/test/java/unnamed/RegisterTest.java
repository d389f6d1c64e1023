/*
 * Registers through the login screen's form and checks each outcome: a mismatched password pair, a
 * new user, the same user again (HallServer answers 9041), and a host that cannot be reached.
 */
package unnamed;

import org.junit.Test;

public class RegisterTest {

    private static void fill(String user, String password, String again) throws Exception {
        Phone.type("用户名", user);
        Phone.type("密码", password);
        Phone.type("确认密码", again);
        Phone.type("名称", "小明");
        Phone.pick("性别", 1);
        Phone.press("注册");
    }

    @Test
    public void registerChecksTheFormAndTheServersAnswer() throws Exception {
        Phone.start();
        Phone.press("立即下载");
        Phone.waitFor("用户登录");
        Phone.press("注册");
        Phone.waitFor("用户注册");

        fill("ming", "pw1", "pw2");
        Phone.waitFor("两次密码不同！");

        Phone.waitFor("用户注册");
        fill("ming", "pw1", "pw1");
        Phone.waitFor("恭喜，注册成功");

        Phone.waitFor("用户注册");
        fill("ming", "pw1", "pw1");
        Phone.waitFor("用户已存在！");

        // .invalid names never resolve, so this registration cannot reach a server; the property
        // stays set for the rest of this JVM.
        System.setProperty("hall.host", "nohost.invalid");
        Phone.waitFor("用户注册");
        fill("li", "pw1", "pw1");
        Phone.waitFor("注册失败！");
    }
}
