package com.raltetra.android.hymnlyrics.openhymnlyrics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestSupport {

	@Test
	public void launcherStartsMainScreenWithBuiltinSongsByTitle() {
		start();
		assertEquals("Amazing Grace|Blessed Assurance|Holy, Holy, Holy|It Is Well with My Soul|"
				+ "Joy to the World|O God, Our Help in Ages Past|Rock of Ages|Silent Night|", titles());
		assertEquals("Show all", filterLabel());
	}

}
