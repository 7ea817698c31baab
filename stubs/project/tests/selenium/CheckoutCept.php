<?php
echo "I open the cart\n";
echo "I expect 'Pay now', but the page has no such button\n";
exit(1);
