// Stands in for the image loader's fail reason the app's listeners receive under this short name;
// they don't read it, so it carries nothing.
package com.b.a.b.a;

public class b_2 {
}
