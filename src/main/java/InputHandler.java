/**
 * What a menu list does with a choice: tryUpdate takes the chosen row on screen and tells
 * whether the choice is taken; onEvent hears of other events.
 */
interface InputHandler {
   boolean tryUpdate(int i);

   void onEvent(int i);
}
