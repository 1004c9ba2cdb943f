package com.brinozo.mareasdegalicia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host and a user would, against the feed that -Dmareas.url points at:
 * mvn -q test -Dtest=Arranque -Dmareas.url=... (see README). It prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	@Test
	public void arrancar() throws InterruptedException {
		MareasdeGaliciaActivity actividade = agardar(Robolectric.buildActivity(MareasdeGaliciaActivity.class).setup().get());
		Spinner portos = (Spinner) actividade.findViewById(R.id.spinnerPorto);
		TableLayout taboa = (TableLayout) actividade.findViewById(R.id.textoMareas);
		for (int i = 0; i < portos.getCount(); i++) {
			System.out.println(portos.getItemAtPosition(i));
		}
		for (int i = 0; i < portos.getCount(); i++) {
			portos.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println();
			System.out.println("== " + portos.getSelectedItem());
			for (int f = 0; f < taboa.getChildCount(); f++) {
				System.out.println(fila(taboa, f));
			}
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println(ShadowToast.getTextOfLatestToast());
		}
	}

	/** Runs the main thread's queue until the download has filled the spinner or shown a toast, for up to 40 s. */
	static MareasdeGaliciaActivity agardar(MareasdeGaliciaActivity actividade) throws InterruptedException {
		Spinner portos = (Spinner) actividade.findViewById(R.id.spinnerPorto);
		for (int i = 0; i < 4000 && portos.getAdapter() == null && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return actividade;
	}

	/** The cells of the table's row f, joined by " | ". */
	static String fila(TableLayout taboa, int f) {
		ViewGroup fila = (ViewGroup) taboa.getChildAt(f);
		StringBuilder liña = new StringBuilder();
		for (int c = 0; c < fila.getChildCount(); c++) {
			liña.append(c > 0 ? " | " : "").append(((TextView) fila.getChildAt(c)).getText());
		}
		return liña.toString();
	}
}
