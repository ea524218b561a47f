package com.calvivan.bvcindia.view.bottomnav

import android.content.Context
import android.util.AttributeSet
import android.view.MenuItem
import com.google.android.material.bottomnavigation.BottomNavigationView

class ListenableBottomNavigationView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
)
    : BottomNavigationView(context, attrs, defStyleAttr),
    BottomNavigationView.OnNavigationItemSelectedListener {

    //complement to onNavigationItemSelectedListener field
    private val onNavigationItemSelectedListeners =
        mutableListOf<BottomNavigationView.OnNavigationItemSelectedListener>()

    /**
     * The view registers itself as the single listener the base class holds, then fans each
     * selection out to every listener in its own list.
     */
    init {
        //need to call super setListener (notice Kotlin inherits current function, so use the "super" keyword)
        super.setOnNavigationItemSelectedListener(this)

    }

    //remember we landed inside the setter function of the onNavigationItemSelectedListener val
    //so, we just add the listener coming from the library to our custom list
    override fun setOnNavigationItemSelectedListener(listener: BottomNavigationView.OnNavigationItemSelectedListener?) {
        // A null listener is ignored, so passing null never clears earlier listeners; each call
        // appends, and a listener set twice runs twice.
        listener?.let { addOnNavigationItemSelectedListener(it) }
    }

    fun addOnNavigationItemSelectedListener(listener: BottomNavigationView.OnNavigationItemSelectedListener){
        onNavigationItemSelectedListeners.add(listener)
    }

    //here we use a higher order function inside addOnNavigationItemSelectedListener
    //that receives the index of the selected menu item
    fun addOnNavigationItemSelectedListener(listener: (index: Int) -> Unit) {
        addOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(it: MenuItem): Boolean {
                val size = menu.size()
                for (i in 0 until size) {
                    // Items are matched by identity in menu order, so for a 3-item menu, tapping
                    // the third calls listener(2).
                    if (menu.getItem(i) == it) {
                        listener(i)
                    }
                }
                // Returning false means this adapter never marks the item as selected on its own.
                return false
            }
        })
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // map rather than any, so every listener runs even after one returns true.
        val results = onNavigationItemSelectedListeners.map {
            it.onNavigationItemSelected(item)
        }
        // The item is selected if at least one listener returns true; with no listeners this is
        // false.
        return results.any { it }
    }
}
