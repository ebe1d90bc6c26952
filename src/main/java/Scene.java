/**
 * Serves as the base for game objects driven by a per-frame tick, acting as a state machine.
 * scheduleState queues nextState. Once timer has counted down, tick applies that state through
 * enterState, advances sprite (or body when sprite is null), and calls update.
 */
abstract class Scene {
   public byte phase;
   public short x;
   public short y;
   public short halfWidth;
   public short halfHeight;
   public Sprite sprite = null;
   public AnimatedSprite body = null;
   public short offsetX = 0;
   public short offsetY = 0;
   public short timer = 0;
   protected byte state;
   protected byte nextState;

   public Scene() {
   }

   public void tick() {
      // A timer set after scheduleState delays both the switch and the update: timer 5 gives four
      // idle ticks, with the change on the fifth.
      --this.timer;
      if (this.timer <= 0) {
         this.timer = 0;
         if (this.state != this.nextState) {
            this.state = this.nextState;
            this.enterState(this.state);
         }

         if (this.sprite != null) {
            this.sprite.advance();
            this.sprite.x = (short)(this.x - this.offsetX);
            this.sprite.y = (short)(this.y - this.offsetY);
         } else {
            this.body.advance(true);
            this.body.posX = (short)(this.x - this.offsetX);
            this.body.posY = (short)(this.y - this.offsetY);
         }

         this.update();
      }
   }

   public void scheduleState(byte nextState) {
      this.nextState = nextState;
      this.timer = 0;
   }

   public abstract void enterState(byte newState);

   public abstract void update();
}
