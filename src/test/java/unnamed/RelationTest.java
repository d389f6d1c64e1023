/*
 * Marks Bob as a friend, checks the mark in his detail view and in the friends-only search, then
 * marks him not welcome and clears that by pressing the starred command of the relation he holds.
 */
package unnamed;

import org.junit.Test;

public class RelationTest {

    @Test
    public void markAUserFriendOrNotWelcomeOrClearIt() throws Exception {
        Phone.enterRoom("amy");
        Phone.wireUser("bob", "Bob");
        Phone.press("在线用户");
        Phone.choose("Bob");
        Phone.waitFor("关系：一般");
        Phone.press("朋友");
        Phone.waitFor("关系：朋友");
        Phone.waitFor("[(*)朋友]");
        Phone.press("返回");
        Phone.waitFor("Bob$");
        Phone.press("返回");
        Phone.press("用户分类查找");
        Phone.choose("只显示朋友和密友");
        Phone.waitFor("在线朋友列表|amy");
        Phone.choose("Bob$");
        Phone.press("不欢迎的人");
        Phone.waitFor("关系：不欢迎的人");
        Phone.press("(*)不欢迎的人");
        Phone.waitFor("关系：一般");
        Phone.press("返回");
        Phone.waitFor(javax.microedition.lcdui.List.class, "\nBob ");
    }
}
