// Stands in for the image loader's fail reason the app's listeners receive under this short name;
// wraps universal-image-loader's FailReason.
package com.b.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

public class b_2 {
    final FailReason reason;

    public b_2(FailReason reason) {
        this.reason = reason;
    }
}
