/*
 * Checks the committed R class against the resources built for the test: every int field of each
 * nested type must resolve back to that type and name.
 */
package com.torvitix;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
	/** Every id in the committed R names the resource that aapt built under the same type and name. */
	@Test
	public void everyIdOfRIsTheBuiltResource() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				// The fields are static, so getInt takes null; an id that points at another
				// resource fails with the expected type and name in the message.
				int id = f.getInt(null);
				assertEquals(type.getSimpleName() + "/" + f.getName(),
						res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
			}
		}
	}
}
