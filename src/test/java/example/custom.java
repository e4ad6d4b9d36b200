package example;

import com.tellelor.wak.Action;

/**
 * An action class named by its path (/example/custom.jsp), for the web tests.
 */
public class custom extends Action {
    @Override
    public String getView() {
        return "/class-view.jsp";
    }
}
