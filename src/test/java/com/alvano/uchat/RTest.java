/*
 * Checks the committed R class against the R.java that aapt wrote under target/aapt. A regex walks
 * the generated file and remembers the nested class from each "class X {" line. For each hex int
 * field it reads the same field of R$X by reflection, then compares the value and the type/entry
 * name in the loaded resource table. More than 100 fields must match, so an empty or unparsed file
 * fails.
 */
package com.alvano.uchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RTest {

	/**
	 * Every resource aapt compiled (the R it writes under target/aapt) has the id the committed R
	 * gives it, and the loaded table names it so.
	 */
	@Test
	public void committedIdsAgreeWithTheCompiledResources() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String generated = new String(Files.readAllBytes(Paths.get("target/aapt/R.java")), "UTF-8");
		// Group 1 matches a nested class name, and groups 2 and 3 match a field name and its hex
		// value.
		Matcher type = Pattern.compile("class (\\w+) \\{|int (\\w+)=0x(\\w+);").matcher(generated);
		String current = null;
		int n = 0;
		while (type.find()) {
			if (type.group(1) != null) {
				current = type.group(1);
				continue;
			}
			String name = current + "/" + type.group(2);
			// A missing nested class or field throws, so a resource that was only compiled fails
			// the test as well.
			int id = Class.forName(R.class.getName() + "$" + current).getField(type.group(2)).getInt(null);
			assertEquals(name, Integer.parseInt(type.group(3), 16), id);
			assertEquals(name, res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
			n++;
		}
		assertTrue(n > 100);
	}
}
