/*
 * Edits one user's profile: a differing password pair must be refused, then the new nickname must
 * show among the online users, and logging in again with the new password must reach the game
 * list.
 */
package unnamed;

import org.junit.Test;

public class ProfileTest {

    @Test
    public void updateNicknameAvatarAndPassword() throws Exception {
        Phone.enterRoom("amy");
        Phone.press("更新用户信息");
        Phone.waitFor("用户信息：amy");
        Phone.type("密码", "new");
        Phone.type("确认密码", "other");
        Phone.press("更新");
        Phone.waitFor("密码不匹配！");
        Phone.type("确认密码", "new");
        Phone.type("名称", "艾米");
        Phone.pick("性别", 2);
        Phone.pick("请选择头像", 3);
        Phone.press("更新");
        Phone.waitFor("修改成功！");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
        Phone.press("在线用户");
        Phone.choose("艾米");
        Phone.waitFor("名称：艾米");

        Phone.press("返回");
        Phone.waitFor("所有在线用户");
        Phone.press("返回");
        Phone.waitFor(SeatCanvas.class, "[在线用户]");
        Phone.press("退出");
        // Only a stored new password passes HallServer's 5001 login check here.
        Phone.start();
        Phone.type("密码　", "new");
        Phone.press("登录");
        Phone.waitFor("游戏列表");
    }
}
