/*
 * Steps through login: empty fields and a wrong password each give an error and return to the
 * form, the right password reaches the game list, and after exiting a new start shows the saved
 * user name and password.
 */
package unnamed;

import org.junit.Test;

public class LoginTest {

    @Test
    public void loginChecksFieldsAndPasswordAndRemembersTheUser() throws Exception {
        Phone.start();
        Phone.press("立即下载");
        Phone.waitFor("用户登录");
        Phone.lobby("5030?u=amy&p=secret&n=Amy&s=2&h=1&");
        Phone.press("登录");
        Phone.waitFor("用户名或密码不能为空！");

        Phone.type("用户名", "amy");
        Phone.type("密码　", "wrong");
        Phone.press("登录");
        Phone.waitFor("用户名或密码错误！");
        Phone.waitFor("用户登录");

        Phone.type("密码　", "secret");
        Phone.press("登录");
        Phone.waitFor("泡泡龙");
        Phone.press("返回");
        Phone.press("退出");

        Phone.start();
        Phone.waitFor("用户名:amy");
        Phone.waitFor(":secret");
    }
}
