package com.dorvavia.user.server.jsp;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A JSP page that is thread unsafe in the sense that methods and subclasses
 * can freely modify their instance fields in private methods without being
 * afraid that such data is visible to other threads. The advantage of being
 * thread unsafe is that such programming between methods becomes easier. The
 * disadvantage is of course that if you have instance members in your page that
 * are not local per thread, you may need to synchronize those separately.
 */
@PublicApi
public abstract class UserJspPage extends ThreadSafeUserJspPage implements SingleThreadModel {
    public UserFactory userFactory;
    public User user;
    public Caller caller;

    @Override
    public boolean localService(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (super.localService(req, resp)) {
            userFactory = getUserFactory();
            user = getUser();
            caller = getCaller();

            return true;
        } else {
            return false;
        }
    }
}
