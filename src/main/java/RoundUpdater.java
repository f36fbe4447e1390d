/*
 * Advances one round of the game canvas each tick, driven by its timeLeft counter. While time
 * remains it moves the cursor. When the counter reaches 0 it picks the win or loss state from the
 * level's score target, works out accuracy and bonus, and adds them to the running totals. It then
 * sets timeLeft to -1, so later calls return at once and the end of the round runs only once.
 */
import javax.microedition.lcdui.Graphics;

class RoundUpdater {
	private final GameCanvas game;

	RoundUpdater(GameCanvas game) {
		this.game = game;
	}

	void paint(Graphics graphics) {
	}

	final void update() {
		switch (this.game.timeLeft) {
			case -1:
				return;
			case 0:
				this.game.timeLeft = -1;
				this.game.frameCounter = 0;
				// Targets are 1500, 2000, 3000 and 4000 for levels 1 to 4; reaching one sets state
				// 100, missing it sets 101, and any other level changes neither.
				switch (this.game.levelIndex) {
					case 1:
						if (this.game.score >= 1500) {
							this.game.levelResult = 1;
							this.game.resultImage = null;
							this.game.resultImage = this.game.loadImage("/r/l_u.png");
							this.game.state = 100;
						} else {
							this.game.levelResult = -1;
							this.game.state = 101;
						}
						break;
					case 2:
						if (this.game.score >= 2000) {
							this.game.levelResult = 1;
							this.game.resultImage = null;
							this.game.resultImage = this.game.loadImage("/r/l_u.png");
							this.game.state = 100;
						} else {
							this.game.levelResult = -1;
							this.game.state = 101;
						}
						break;
					case 3:
						if (this.game.score >= 3000) {
							this.game.levelResult = 1;
							this.game.resultImage = null;
							this.game.resultImage = this.game.loadImage("/r/l_u.png");
							this.game.state = 100;
						} else {
							this.game.levelResult = -1;
							this.game.state = 101;
						}
						break;
					case 4:
						if (this.game.score >= 4000) {
							this.game.levelResult = 1;
							// Only the level-4 win also loads a separate background image.
							this.game.resultBackground = null;
							this.game.resultBackground = this.game.loadImage("/r/f_sc.png");
							this.game.resultImage = null;
							this.game.resultImage = this.game.loadImage("/r/l_u.png");
							this.game.state = 100;
						} else {
							this.game.levelResult = -1;
							this.game.state = 101;
						}
				}

				// A score of 0 or less is zeroed along with its bonus and accuracy, and the method
				// returns before the totals are updated.
				if (this.game.score <= 0) {
					this.game.accuracy = (this.game.bonus = (this.game.score = 0));
					return;
				} else if (this.game.misses == 0) {
					this.game.accuracy = (this.game.bonus = 0);
				} else if (this.game.hits == this.game.misses) {
					this.game.accuracy = 100;
					this.game.bonus = 100 + this.game.score / 10 + 1000;
				} else {
					// For example, 8 hits and 10 misses with score 2500 give accuracy 80 and bonus
					// 350; equal counts add 1000 more to the bonus.
					this.game.accuracy = 100 * this.game.hits / this.game.misses;
					this.game.bonus = 100 + this.game.score / 10;
				}

				this.game.totalScore += this.game.score + this.game.bonus;
				this.game.accuracySum += this.game.accuracy;
				this.game.bonusSum += this.game.bonus;
				this.game.scoreSum += this.game.score;
				break;
			default:
				this.game.moveCursor();
		}
	}
}
