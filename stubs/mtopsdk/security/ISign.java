// Stand-in for the network SDK's request signer.
package mtopsdk.security;

import java.util.HashMap;

public interface ISign {

    String getMtopSignApi4(HashMap<String, String> params, String appKey);
}
