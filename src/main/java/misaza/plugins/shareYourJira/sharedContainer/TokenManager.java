package misaza.plugins.shareYourJira.sharedContainer;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;
import java.util.UUID;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Creates tokens and looks them up by id through ActiveObjects.
 */
public class TokenManager {

    private final ActiveObjects activeObjects;

    public TokenManager(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Creates a data entry for storage
     *
     * @param user the ApplicationUser who creates the token
     * @return the created token
     * @throws Exception when creating the token fails
     */
    public Token createToken(ApplicationUser user) throws Exception {
        // Each token is a random UUID string, 36 characters with hyphens. CREATED must be set here
        // because Token has no setter for it.
        Token token = activeObjects.create(Token.class,
                new DBParam("TOKEN", UUID.randomUUID().toString()),
                new DBParam("USER_KEY", user.getKey()),
                new DBParam("CREATED", new Date())
        );

        token.save();
        return token;
    }

    /**
     * Returns null when no token has this id.
     */
    public Token findTokenById(int tokenId) {
        Token[] dataResult = activeObjects.find(Token.class,
                Query.select().where("ID = ?", tokenId));

        if (dataResult.length == 0) {
            return null;
        }

        return dataResult[0];
    }
}
